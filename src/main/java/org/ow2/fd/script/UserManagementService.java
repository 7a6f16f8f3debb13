package org.ow2.fd.script;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.json.simple.JSONObject;
import org.ow2.fd.UserManagement;
import org.ow2.fd.internal.UserManagementImpl;
import org.xwiki.component.annotation.Component;
import org.xwiki.script.service.ScriptService;

/**
 * This class is the XWiki Script service for the Fusion Directory user
 * management.
 * 
 */
@Component
@Named("fusiondirectory")
@Singleton
public class UserManagementService implements ScriptService
{
  /**
   * The Fusion Directory user management component.
   */
  @Inject
  private UserManagement um;

  /**
   * Login on the Fusion Directory server.
   */
  public Map login(String user, String pwd)
  {
    // The map's session entry is only usable when error is "0"; that session is what logout
    // expects.
    return um.login(user, pwd);
  }

  /**
   * Logout from the Fusion Directory server.
   */
  public void logout(String sessionid)
  {
    um.logout(sessionid);
  }

  
  /**
   * Replace the user management component with one bound to the given
   * server and admin account.
   */
  public void init(String fdUrl, String admin, String adminPwd)
      throws Exception
  {
    // The service is a singleton, so this replacement applies to every later call from any script,
    // not only the caller's; nothing here restores the injected component afterwards.
    um = new UserManagementImpl(fdUrl, admin, adminPwd);
  }

  /**
   * Get the email of a user.
   * 
   * @param the
   *          user identifier
   * 
   * @return the map: map.error = "0" means it's ok, else, there is a problem,
   *         and map.message holds the email
   */
  public Map getEmail(String login)
  {
    return um.getEmail(login);
  }

  public Map getFirstName(String userId)
  {
    return um.getFirstName(userId);
  }

  public Map getLastName(String userId)
  {
    return um.getLastName(userId);
  }

  public Map getUserName(String email)
  {
    return um.getUserName(email);
  }

  public Map getGroupMembers(String group)
  {
    return um.getGroupMembers(group);
  }

  public Map addUserToGroup(String group, String member)
  {
    return um.addUserToGroup(group, member);
  }

  public Map getUserGroups(String user)
  {
    return um.getUserGroups(user);
  }

  public Map createUser(String loginname, String first, String last,
                        String email, String password, String password2)
  {
    return um.createUser(loginname, first, last, email, password, password2);
  }

  public Map resetUserPassword(String loginname, String password, String password2)
  {
    // Both password values are passed on unchanged; this service does no matching check itself.
    return um.resetUserPassword(loginname,  password, password2);
  }
  
  public Map lockUser(String loginname)
  {
    return um.lockUser(loginname);
  }
  
  public Map unlockUser(String loginname)
  {
    return um.unlockUser(loginname);
  }

  public JSONObject call(String method, String[] params)
  {
    // Unlike the other methods, this returns the server's JSON response as it comes, not an
    // error/message map.
    return um.call(method, params);
  }
}
