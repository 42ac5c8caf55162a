// Stand-in for the LitePal library, written for this project: the column annotation. unique adds
// UNIQUE and nullable = false adds NOT NULL to the column in CREATE TABLE.
package org.litepal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    boolean unique() default false;

    boolean nullable() default true;
}
