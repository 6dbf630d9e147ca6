package com.zenvavio.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*
 * Use this annotation to mark public values intended as features of the implementation
 * not part of the exported API (which may be under development, depend on factors not
 * controlled by the infrastructure or simply under-documented).
 *
 * This is intended to be informative to consumers when auto-completing or browsing the
 * helper classes (probably via javadoc with annotations documented) e.g.
 * <pre>
 * public class MyClass {
 *
 *     public final static String SYMBOLIC_CONSTANT = "Clients should use this. Supported in next release.";
 *
 *
 *     @InternalAPI("Do not use. Not yet considered part of the external API. May disappear anytime!")
 *     public final static String SOME_IMPLEMENTATION_DETAIL = "Used by internal infrastructure but externals should not depend for now.";
 *
 *
 * }
 * </pre>
 *
 * Specify a '@value' for this annotation (see examples above). Note that the @value can be
 * omitted for convenience but use with care and consider providing a comment with
 * the annotation (since annotation values cannot be made mandatory) to explain its purpose.
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface InternalAPI {
    /**
     * Fields and methods can carry this annotation, because the target is FIELD and METHOD, so the
     * example above, which places it on a field, compiles. An empty value is the default, so leaving it out
     * compiles without complaint.
     */
    String value() default "";
}
