package com.solmevik.BRForms.util.Environment2;

/**
 * The total and free size of a Device. Device only holds and returns it.
 */
public class Size {
}
