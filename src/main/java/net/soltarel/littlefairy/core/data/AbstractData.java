/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package net.soltarel.littlefairy.core.data;

public abstract class AbstractData {

}
