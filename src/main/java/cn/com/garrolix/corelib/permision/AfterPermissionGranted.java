/*
 * A runtime-retained annotation for methods, carrying an int value that reflection can read at run
 * time.
 */
package cn.com.garrolix.corelib.permision;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {

  int value();
}
