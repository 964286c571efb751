package com.britebex.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * @exclude
 * Base of every reply model; Jackson fills its subclasses from the reply JSON and skips the
 * fields that a model does not name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class JacksonReader {
}
