package org.ow2.fd.internal;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.ow2.fd.UserManagement;
import org.xwiki.component.annotation.Component;

/**
 * Fusion Directory user management through the JSON-RPC web service
 * (jsonrpc.php), with an admin session for the admin calls.
 */
@Component
@Singleton
public class UserManagementImpl implements UserManagement
{
  private String url;

  private String session;

  private int id;

  /**
   * For the component manager: bound to no server, so every call gives an
   * error until a script calls init.
   */
  public UserManagementImpl()
  {
  }

  /**
   * Bind to a server and log in as its admin.
   * 
   * @throws Exception when the admin login fails
   */
  public UserManagementImpl(String fdUrl, String admin, String adminPwd)
      throws Exception
  {
    url = fdUrl;
    Map m = login(admin, adminPwd);
    if (!m.containsKey("session"))
    {
      throw new Exception("Login failed: " + m.get("message"));
    }
    session = (String) m.get("session");
  }

  public Map login(String user, String pwd)
  {
    Map m = toMap(post("login", null, user, pwd));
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
    return find("user", "(uid=" + login + ")", "mail");
  }

  public Map getFirstName(String user)
  {
    return find("user", "(uid=" + user + ")", "givenName");
  }

  public Map getLastName(String user)
  {
    return find("user", "(uid=" + user + ")", "sn");
  }

  public Map getUserName(String mail)
  {
    return find("user", "(mail=" + mail + ")", "uid");
  }

  public Map getGroupMembers(String group)
  {
    Map m = find("group", "(cn=" + group + ")", Map.of("memberUid", "*"));
    if (m.containsKey("dn"))
    {
      Object uids = ((Map) m.get("message")).get("memberUid");
      m.put("message", uids == null ? new JSONArray() : uids);
    }
    return m;
  }

  public Map addUserToGroup(String group, String user)
  {
    Map m = find("group", "(cn=" + group + ")", "cn");
    return m.containsKey("dn") ? toMap(post("addvalues", session, "group",
        m.get("dn"), Map.of("group", Map.of("memberUid", List.of(user))))) : m;
  }

  public Map getUserGroups(String user)
  {
    Map m = toMap(post("ls", session, "group", "cn", null,
        "(memberUid=" + user + ")"));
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
    return toMap(post("setfields", session, "user", null, Map.of("user",
        Map.of("uid", loginname, "givenName", first, "sn", last, "mail", email,
            "userPassword", Arrays.asList("ssha", password, password2)))));
  }

  public Map resetUserPassword(String loginname, String password,
                               String password2)
  {
    Map m = find("user", "(uid=" + loginname + ")", "uid");
    return m.containsKey("dn") ? toMap(post("setfields", session, "user",
        m.get("dn"), Map.of("user", Map.of("userPassword",
            Arrays.asList("ssha", password, password2))))) : m;
  }

  public Map lockUser(String loginname)
  {
    Map m = find("user", "(uid=" + loginname + ")", "uid");
    return m.containsKey("dn")
        ? toMap(post("lockUser", session, m.get("dn"), "lock")) : m;
  }

  public Map unlockUser(String loginname)
  {
    Map m = find("user", "(uid=" + loginname + ")", "uid");
    return m.containsKey("dn")
        ? toMap(post("lockUser", session, m.get("dn"), "unlock")) : m;
  }

  public JSONObject call(String method, String[] params)
  {
    return post(method, (Object[]) params);
  }

  /**
   * Post one JSON-RPC request; a request that cannot be made gives an error
   * response.
   */
  private JSONObject post(String method, Object... params)
  {
    try
    {
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = c.getOutputStream())
      {
        out.write(JSONValue.toJSONString(Map.of("method", method, "params",
            Arrays.asList(params), "id", ++id)).getBytes(StandardCharsets.UTF_8));
      }
      try (Reader in = new InputStreamReader(c.getInputStream(),
          StandardCharsets.UTF_8))
      {
        return (JSONObject) new JSONParser().parse(in);
      }
    }
    catch (Exception e)
    {
      return new JSONObject(Map.of("error", Map.of("message", e.toString())));
    }
  }

  /**
   * Turn a response into the map: error "0" and message the result, or
   * error "1" and message the error's text, refused values included.
   */
  private static Map toMap(JSONObject response)
  {
    Object result = response.get("result");
    Object error = response.get("error");
    if (error == null && result instanceof Map
        && ((Map) result).containsKey("errors"))
    {
      error = Map.of("message", ((Map) result).get("errors").toString());
    }
    Map m = new HashMap();
    m.put("error", error == null ? "0" : "1");
    m.put("message", error == null ? result : ((Map) error).get("message"));
    return m;
  }

  /**
   * List the objects of a type that match a filter; when exactly one is
   * found, "dn" holds its dn and message its attrs, else it is an error.
   */
  private Map find(String type, String filter, Object attrs)
  {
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
      m.put("error", "1");
      m.put("message", "Not exactly one " + type + " matches " + filter);
    }
    return m;
  }
}
