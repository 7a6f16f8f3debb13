package org.ow2.fd.script;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xwiki.component.embed.EmbeddableComponentManager;
import org.xwiki.script.service.ScriptService;

/**
 * The script service's jobs, against the FusionDirectory stand-in.
 */
public class UserManagementServiceTest
{
  private static Process fd;

  private static String url;

  private static UserManagementService s;

  @BeforeClass
  public static void start() throws Exception
  {
    fd = new ProcessBuilder("python3", "stubs/fusiondirectory.py", "0", "admin",
        "secret", "devs").start();
    url = "http://localhost:" + new Scanner(fd.getInputStream()).nextLine();
    EmbeddableComponentManager cm = new EmbeddableComponentManager();
    cm.initialize(UserManagementServiceTest.class.getClassLoader());
    s = cm.getInstance(ScriptService.class, "fusiondirectory");
    s.init(url, "admin", "secret");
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

  private static Map ls(String session)
  {
    return s.call("ls", new String[] {session, "user", "uid", null, null});
  }

  @Test(expected = Exception.class)
  public void initRefusesWrongAdminPassword() throws Exception
  {
    new UserManagementService().init(url, "admin", "bad");
  }

  @Test
  public void loginAndLogout()
  {
    assertEquals("1", s.login("admin", "bad").get("error"));
    String session = login("admin", "secret");
    s.logout(session);
    assertNotNull(ls(session).get("error"));
  }

  @Test
  public void createUserAndReadIt()
  {
    s.createUser("ann", "Ann", "Lee", "ann@x.org", "pw", "pw");
    assertEquals("ann@x.org", s.getEmail("ann").get("message"));
    assertEquals("Ann", s.getFirstName("ann").get("message"));
    assertEquals("Lee", s.getLastName("ann").get("message"));
    assertEquals("ann", s.getUserName("ann@x.org").get("message"));
    assertEquals("1", s.createUser("bo", "", "", "", "pw", "px").get("error"));
    assertEquals("1", s.getEmail("bo").get("error"));
  }

  @Test
  public void groups()
  {
    s.createUser("cy", "", "", "", "pw", "pw");
    s.addUserToGroup("devs", "cy");
    assertEquals(List.of("cy"), s.getGroupMembers("devs").get("message"));
    assertEquals(List.of("devs"), s.getUserGroups("cy").get("message"));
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
    assertNull(login("ed", "pw"));
    s.unlockUser("ed");
    assertNotNull(login("ed", "pw"));
  }

  @Test
  public void rawCall()
  {
    assertTrue(ls(login("admin", "secret")).toString().contains("uid=admin"));
  }
}
