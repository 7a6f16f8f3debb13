/*
 * Runs each job of the script service against a local Python server script started once for the
 * class; all tests share one logged-in service.
 */
package org.ow2.fd.script;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.fd.Example;

/**
 * Each job of $services.fusiondirectory, on the stand-in.
 */
public class UserManagementServiceTest
{
  private static Process fd;

  private static String url;

  private static UserManagementService s;

  @BeforeClass
  public static void start() throws Exception
  {
    // The server keeps its state for the whole run and test order is not fixed, so each test
    // creates its own user name.
    fd = new ProcessBuilder("python3", "stubs/fusiondirectory.py", "0", "admin",
        "secret", "devs").start();
    // The script's first output line is read as the port it listens on.
    url = "http://localhost:" + new Scanner(fd.getInputStream()).nextLine();
    s = Example.service(url, "admin", "secret");
  }

  @AfterClass
  public static void stop()
  {
    fd.destroy();
  }

  private static String login(String user, String pwd)
  {
    return (String) s.login(user, pwd).get("session");
  }

  private static String ls(String session)
  {
    // Raw ls through call, so the server's own reply text can be searched.
    return s.call("ls", new String[] {session, "user", "uid", null, null})
        .toString();
  }

  @Test(expected = Exception.class)
  public void init() throws Exception
  {
    // A wrong admin password must make init throw.
    s.init(url, "admin", "bad");
  }

  @Test
  public void loginAndLogout()
  {
    // A failed login has no "session", so the helper returns null.
    assertNull(login("admin", "bad"));
    String session = login("admin", "secret");
    s.logout(session);
    assertTrue(ls(session).contains("Unknown session"));
  }

  @Test
  public void createAndRead()
  {
    s.createUser("ann", "A", "L", "ann@x", "pw", "pw");
    assertEquals("ann@x", s.getEmail("ann").get("message"));
    assertEquals("A", s.getFirstName("ann").get("message"));
    assertEquals("L", s.getLastName("ann").get("message"));
    assertEquals("ann", s.getUserName("ann@x").get("message"));
    // Mismatched passwords are expected to fail, so bo has no email to read.
    assertEquals("1", s.createUser("bo", "", "", "", "pw", "x").get("error"));
    assertEquals("1", s.getEmail("bo").get("error"));
  }

  @Test
  public void groups()
  {
    s.createUser("cy", "", "", "", "pw", "pw");
    s.addUserToGroup("devs", "cy");
    assertEquals(List.of("cy"), s.getGroupMembers("devs").get("message"));
    assertEquals(List.of("devs"), s.getUserGroups("cy").get("message"));
    // No group ops exists, so find fails and its error comes back.
    assertEquals("1", s.addUserToGroup("ops", "cy").get("error"));
  }

  @Test
  public void resetPassword()
  {
    s.createUser("di", "", "", "", "pw", "pw");
    s.resetUserPassword("di", "new", "new");
    assertNotNull(login("di", "new"));
    assertNull(login("di", "pw"));
  }

  @Test
  public void lockAndUnlock()
  {
    s.createUser("ed", "", "", "", "pw", "pw");
    s.lockUser("ed");
    // Locking must block login with the right password until unlock.
    assertNull(login("ed", "pw"));
    s.unlockUser("ed");
    assertNotNull(login("ed", "pw"));
  }

  @Test
  public void call()
  {
    assertTrue(ls(login("admin", "secret")).contains("uid=admin"));
  }
}
