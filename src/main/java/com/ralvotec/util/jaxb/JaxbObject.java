package com.ralvotec.util.jaxb;

/**
 * Marks a type that is carried inside a JAXB message.
 */
public interface JaxbObject {
}
