/*
 * What enqueueing under a unique name does when work of that name is still pending or running:
 * KEEP leaves it alone and drops the new requests; REPLACE stops and cancels it and puts the new
 * requests in its place. Finished work under the name is always replaced.
 */
package unnamed;

public enum UniqueWorkPolicy {
    KEEP,
    REPLACE
}
