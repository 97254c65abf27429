// Stand-in for the gomobile runtime that ships with the routing engine (libXray), which no
// registry serves. The engine here is plain Java, so the context is only kept.
package go;

public final class Seq {
  private static Object context;

  private Seq() {}

  public static void setContext(Object applicationContext) {
    context = applicationContext;
  }
}
