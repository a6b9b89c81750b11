// Stand-in for the PermissionsDispatcher annotation permissions.dispatcher.OnPermissionDenied. The served 4.x
// artifact lacks PermissionUtils.getTargetSdkVersion(Context), which the code calls. No annotation
// processor runs: the dispatch classes are written by hand.
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface OnPermissionDenied {
    String[] value();
}
