package org.ow2.fd;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.ow2.fd.script.UserManagementService;
import org.xwiki.component.embed.EmbeddableComponentManager;
import org.xwiki.script.service.ScriptService;

/**
 * XWiki's part: finds $services.fusiondirectory, inits it and makes a call.
 * Arguments: URL ADMIN PASSWORD METHOD [ARGUMENT...].
 */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    EmbeddableComponentManager cm = new EmbeddableComponentManager();
    cm.initialize(Example.class.getClassLoader());
    UserManagementService service =
        cm.getInstance(ScriptService.class, "fusiondirectory");
    service.init(args[0], args[1], args[2]);
    Object[] rest = Arrays.copyOfRange(args, 4, args.length);
    for (Method m : UserManagementService.class.getMethods())
    {
      if (m.getName().equals(args[3]))
      {
        System.out.println(m.invoke(service, "call".equals(args[3])
            ? new Object[] {rest[0], Arrays.copyOfRange(rest, 1, rest.length)}
            : rest));
      }
    }
  }
}
