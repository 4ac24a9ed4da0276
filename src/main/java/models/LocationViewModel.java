/*
 * An interface without methods, so implementing it adds no obligations.
 */
package models;

public interface LocationViewModel {
}
