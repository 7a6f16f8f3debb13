/*
 * Exposes user and group jobs of a directory server's JSON-RPC web service. Each job goes through
 * post, which sends one request and turns any failure into an error reply, and most then go
 * through toMap, which gives a map whose "error" is "0" or "1" and whose "message" holds the
 * result or the error text. Lookups and writes on one object run find first, which accepts exactly
 * one match and adds its "dn". The admin session stored by the three-argument constructor is sent
 * with those requests.
 */
package org.ow2.fd.internal;

import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.ow2.fd.UserManagement;
import org.xwiki.component.annotation.Component;

/**
 * Fusion Directory user management through its JSON-RPC web service.
 */
@Component
@Singleton
public class UserManagementImpl implements UserManagement
{
  /**
   * Endpoint of every request; while it is null, new URL fails inside post, so each call returns
   * an error map.
   */
  private String url;

  /**
   * Admin session id, sent as the first param by every request except login, logout and call.
   */
  private String session;

  /**
   * Bound to no server: calls give errors until a script calls init.
   */
  public UserManagementImpl()
  {
  }

  /**
   * Bind to a server and log in as its admin; throws when login fails.
   */
  public UserManagementImpl(String fdUrl, String admin, String adminPwd)
      throws Exception
  {
    url = fdUrl;
    Map m = login(admin, adminPwd);
    // login moves the id from "message" to "session" only on success, so null here means a failed
    // login, and "message" then holds the reason.
    session = (String) m.get("session");
    if (session == null)
    {
      throw new Exception((String) m.get("message"));
    }
  }

  public Map login(String user, String pwd)
  {
    Map m = toMap(post("login", null, user, pwd));
    // On success the message is the session id; renaming it lets callers test "session" for null,
    // as the tests do after a wrong password.
    if ("0".equals(m.get("error")))
    {
      m.put("session", m.remove("message"));
    }
    return m;
  }

  public void logout(String sessionid)
  {
    post("logout", sessionid);
  }

  public Map getEmail(String login)
  {
    return find("user", "uid", login, "mail");
  }

  public Map getFirstName(String user)
  {
    return find("user", "uid", user, "givenName");
  }

  public Map getLastName(String user)
  {
    return find("user", "uid", user, "sn");
  }

  public Map getUserName(String mail)
  {
    return find("user", "mail", mail, "uid");
  }

  public Map getGroupMembers(String group)
  {
    // Passing a map of attributes makes the found entry a map itself, so the member list is pulled
    // out of it once find has set "dn".
    Map m = find("group", "cn", group, Map.of("memberUid", "*"));
    if (m.containsKey("dn"))
    {
      m.put("message", ((Map) m.get("message")).get("memberUid"));
    }
    return m;
  }

  public Map addUserToGroup(String group, String user)
  {
    Map m = find("group", "cn", group, "cn");
    // A missing group or any error leaves no "dn", and that map goes back unchanged, as for "ops"
    // in the tests.
    return m.containsKey("dn") ? toMap(post("addvalues", session, "group",
        m.get("dn"), Map.of("group", Map.of("memberUid", List.of(user))))) : m;
  }

  public Map getUserGroups(String user)
  {
    Map m = toMap(post("ls", session, "group", "cn", null,
        "(memberUid=" + user + ")"));
    // Many groups may match, so find is not used; only the values of the returned map are kept, as
    // a JSON array, and an error leaves the map as it is.
    if (m.get("message") instanceof Map)
    {
      JSONArray groups = new JSONArray();
      groups.addAll(((Map) m.get("message")).values());
      m.put("message", groups);
    }
    return m;
  }

  public Map createUser(String loginname, String first, String last,
                        String email, String password, String password2)
  {
    // A null dn asks for a new object; Map.of throws NullPointerException on a null argument, so
    // all six strings must be non-null.
    return toMap(post("setfields", session, "user", null, Map.of("user",
        Map.of("uid", loginname, "givenName", first, "sn", last, "mail", email,
            "userPassword", List.of("ssha", password, password2)))));
  }

  public Map resetUserPassword(String loginname, String password,
                               String password2)
  {
    Map m = find("user", "uid", loginname, "uid");
    return m.containsKey("dn") ? toMap(post("setfields", session, "user",
        m.get("dn"), Map.of("user",
            Map.of("userPassword", List.of("ssha", password, password2))))) : m;
  }

  public Map lockUser(String loginname)
  {
    return lock(loginname, "lock");
  }

  public Map unlockUser(String loginname)
  {
    return lock(loginname, "unlock");
  }

  public JSONObject call(String method, String[] params)
  {
    // The cast makes the array itself the varargs array, so each string is its own param; the raw
    // reply is returned, not the toMap form.
    return post(method, (Object[]) params);
  }

  private Map lock(String loginname, String mode)
  {
    Map m = find("user", "uid", loginname, "uid");
    return m.containsKey("dn")
        ? toMap(post("lockUser", session, m.get("dn"), mode)) : m;
  }

  /**
   * Post a request; one that cannot be made gives an error response.
   */
  private JSONObject post(String method, Object... params)
  {
    try
    {
      URLConnection c = new URL(url).openConnection();
      c.setDoOutput(true);
      // Writing the body makes the connection send a POST; the body is the JSON-RPC object with a
      // fixed id of 1.
      c.getOutputStream().write(JSONValue.toJSONString(Map.of("method", method,
          "params", Arrays.asList(params), "id", 1)).getBytes("UTF-8"));
      return (JSONObject) JSONValue.parseWithException(
          new InputStreamReader(c.getInputStream(), "UTF-8"));
    }
    catch (Exception e)
    {
      // This has the shape of a JSON-RPC error, so toMap reports "1" with the exception text.
      return new JSONObject(Map.of("error", Map.of("message", e.toString())));
    }
  }

  private static Map toMap(JSONObject response)
  {
    Object result = response.get("result");
    Map error = (Map) response.get("error");
    // Errors listed under "errors" inside a result also count as failure:
    // {"result":{"errors":["x"]}} becomes error "1" with message ["x"].
    if (result instanceof Map && ((Map) result).containsKey("errors"))
    {
      error = Map.of("message", ((Map) result).get("errors").toString());
    }
    Map m = new JSONObject();
    m.put("error", error == null ? "0" : "1");
    m.put("message", error == null ? result : error.get("message"));
    return m;
  }

  /**
   * Find the one object that matches: "dn" its dn, message its attrs.
   */
  private Map find(String type, String attribute, String value, Object attrs)
  {
    // Example: value ann on uid gives (uid=ann); a reply with one entry moves its key to "dn" and
    // its value to "message".
    String filter = "(" + attribute + "=" + value + ")";
    Map m = toMap(post("ls", session, type, attrs, null, filter));
    Object found = m.get("message");
    if (found instanceof Map && ((Map) found).size() == 1)
    {
      Map.Entry entry = (Map.Entry) ((Map) found).entrySet().iterator().next();
      m.put("dn", entry.getKey());
      m.put("message", entry.getValue());
    }
    else if ("0".equals(m.get("error")))
    {
      // Zero or several matches, or a result that is not a map, turn a success into an error; an
      // existing error keeps its own message.
      m.put("error", "1");
      m.put("message", "Not exactly one " + type + " matches " + filter);
    }
    return m;
  }
}
