/*
 * Declares an empty public class with no fields or methods.
 */
package org.cyberix.radius.nbi.object.response.xsd;

public class NbiTariffArray {
}
