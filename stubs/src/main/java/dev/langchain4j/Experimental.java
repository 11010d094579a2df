/*
 * Stand-in for the outside API of the same name, which this project may not fetch: marks an API that may still change.
 */
package dev.langchain4j;

import java.lang.annotation.Documented;

/**
 * Marks an API that may change in a later version.
 */
@Documented
public @interface Experimental {}
