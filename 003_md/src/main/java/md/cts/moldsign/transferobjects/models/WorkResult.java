/*
 * Marker interface with no methods; every implementing model becomes Serializable through it.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

public interface WorkResult extends Serializable {
}
