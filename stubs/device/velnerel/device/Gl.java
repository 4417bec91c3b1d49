// Stand-in for the phone's OpenGL ES 1.x context (the GL10 object GLSurfaceView hands its renderer).
// Under Robolectric nothing draws: glGenTextures hands out fresh names, every other call does nothing.
package velnerel.device;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public class Gl {
	static int lastName = 0;

	/** One object that is GL10, GL11, GL11Ext and GL11ExtensionPack, as G casts it. */
	public static GL10 create() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] { GL10.class, GL11.class, GL11Ext.class, GL11ExtensionPack.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "glGenTextures":	// (int n, int[] names, int offset)
						int[] names = (int[]) args[1];
						for (int i = 0; i < (Integer) args[0]; i++)
							names[(Integer) args[2] + i] = ++lastName;
						return null;
					case "equals":
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					case "toString":
						return "GL stand-in";
					}
					Class<?> t = method.getReturnType();
					if (t == boolean.class)
						return false;
					if (t == int.class)
						return 0;
					return null;
				});
	}
}
