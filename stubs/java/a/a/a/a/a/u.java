/* Stand-in for an obfuscated static-analysis annotation of an outside library: it names the warnings a method suppresses and has no runtime role. */
package a.a.a.a.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
public @interface u {
    String a();
}
