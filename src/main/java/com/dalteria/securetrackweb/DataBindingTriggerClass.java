/*
 * Empty public class with no fields, methods or constructors.
 */
package com.dalteria.securetrackweb;

public class DataBindingTriggerClass {
}
