/*
 * Declares a public class that has no fields or methods.
 */
package my.alvinex.common.unity;

public class ResourcesVerify {
}
