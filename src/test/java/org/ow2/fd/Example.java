/*
 * Builds the script service through the component manager and runs one of its methods from the
 * command line.
 */
package org.ow2.fd;

import java.util.Arrays;

import org.ow2.fd.script.UserManagementService;
import org.xwiki.component.embed.EmbeddableComponentManager;
import org.xwiki.script.service.ScriptService;

/**
 * XWiki's part. Arguments: URL ADMIN PASSWORD METHOD [ARGUMENT...].
 */
public class Example
{
  public static UserManagementService service(String... args) throws Exception
  {
    EmbeddableComponentManager cm = new EmbeddableComponentManager();
    cm.initialize(Example.class.getClassLoader());
    UserManagementService service =
        cm.getInstance(ScriptService.class, "fusiondirectory");
    service.init(args[0], args[1], args[2]);
    return service;
  }

  public static void main(String[] args) throws Exception
  {
    Object[] rest = Arrays.copyOfRange(args, 4, args.length);
    // Each public method named by the fourth argument is invoked on a newly initialised service
    // with the rest; for "call" the first of them is the method name and the others form its
    // String array.
    for (var m : UserManagementService.class.getMethods())
    {
      if (m.getName().equals(args[3]))
      {
        System.out.println(m.invoke(service(args), "call".equals(args[3])
            ? new Object[] {rest[0], Arrays.copyOfRange(rest, 1, rest.length)}
            : rest));
      }
    }
  }
}
