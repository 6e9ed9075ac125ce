/*
 * Declares a public class that has no fields, constructors or methods.
 */
package com.ibm.ut.help.common;

public class Statistic {
}
