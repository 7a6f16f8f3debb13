package org.ow2.fd;

import java.util.Map;

import org.json.simple.JSONObject;
import org.xwiki.component.annotation.Role;

/**
 * This interface allows the management of Fusion Directory LDAP users and
 * groups.
 * 
 */
@Role
public interface UserManagement
{
  /**
   * Login on the Fusion Directory server.
   * The returned map has two entries: error and message/session.
   * If error = "0", session will hold a auth_session required
   * to perform admin operations
   * 
   * @param the user name
   * @param the user password
   *
   * @return the map
   */
  Map login(String user, String pwd);

  /**
   * Logout from the Fusion Directory server.
   * 
   * @param user session header
   */
  void logout(String sessionid);

  /**
   * Get the email of a user.
   * 
   * @param the user identifier
   * 
   * @return the map: map.error = "0" means it's ok, else, there is a problem,
   *         and map.message holds the email
   */
  Map getEmail(String login);

  /**
   * Get the first name of a user.
   * 
   * @param the user identifier
   * 
   * @return the map: map.error = "0" means it's ok, else, there is a problem,
   *         and map.message holds the first name
   */
  Map getFirstName(String user);

  /**
   * Get the last name of a user.
   * 
   * @param the user identifier
   * 
   * @return the map: map.error = "0" means it's ok, else, there is a problem,
   *         and map.message holds the last name
   */
  Map getLastName(String user);

  /**
   * Get the user name from the user email.
   * 
   * @param the user email
   * 
   * @return the map: map.error = "0" means it's ok, else, there is a problem,
   *         and map.message holds the user name
   */
  Map getUserName(String mail);

  /**
   * Get group members.
   * 
   * @param the group identifier
   * 
   * @return a map: map.error is "0" means it's ok, else, there is a problem.
   *         In case of problem, map.message contains the error message.
   *         In case of success, map.message is a JSONArray holding the UserId
   *         (cn) of the users in the group.
   */
  Map getGroupMembers(String group);

  /**
   * Add a user to a group.
   * 
   * @param the group cn
   * @param the user uid
   * 
   * @return a map: map.error is "0" means it's ok, else, there is a problem.
   *         In case of problem, map.message contains the error message.
   */
  Map addUserToGroup(String group, String user);

  /**
   * Get user groups.
   * 
   * @param the user uid
   * 
   * @return a map: map.error is "0" means it's ok, else, there is a problem.
   *         In case of problem, map.message contains the error message.
   *         In case of success, map.message is a JSONArray holding the group
   *         cn of the user groups.
   */
  Map getUserGroups(String user);

  /**
   * Create a user.
   * 
   * @param user loginname
   * @param user first name
   * @param user last name
   * @param user email
   * @param user password
   * @param user password confirmation
   * 
   * @return a map: map.error is "0" means it's ok, else, there is a problem.
   *         In case of problem, map.message contains the error message.
   */
  Map createUser(String loginname, String first, String last, String email,
                 String password, String password2);

  /**
   * Reset a user password.
   * 
   * @param user loginname
   * @param user new password
   * @param user password confirmation
   * 
   * @return a map: map.error is "0" means it's ok, else, there is a problem.
   *         In case of problem, map.message contains the error message.
   */
  Map resetUserPassword(String loginname, String password, String password2);

  /**
   * Lock a user.
   * 
   * @param uid
   * 
   * @return a map: map.error is "0" means it's ok, else, there is a problem.
   *         In case of problem, map.message contains the error message.
   */
  Map lockUser(String loginname);

  /**
   * Unlock a user.
   * 
   * @param uid
   * 
   * @return a map: map.error is "0" means it's ok, else, there is a problem.
   *         In case of problem, map.message contains the error message.
   */
  Map unlockUser(String loginname);

  
  /**
   * Call a Fusion Directory method.
   * 
   * @param the method name
   * @param the method parameters
   *
   * @return the JSON response
   */
  JSONObject call(String method, String[] params);

  
}
