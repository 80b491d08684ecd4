// Stand-in for SpongeAPI's @DefaultConfig, a Guice binding annotation for the plugin's config file and loader.
// sharedRoot defaults to false, so a binding made with annotatedWith(DefaultConfig.class) reaches
// @DefaultConfig(sharedRoot = false).
package org.spongepowered.api.service.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.google.inject.BindingAnnotation;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
public @interface DefaultConfig {
    // Required in Sponge; defaults only here.
    boolean sharedRoot() default false;
}
