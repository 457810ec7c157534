/*
 * The view of a request that callbacks receive: its URL as built, without added GET params or the
 * host rewrite.
 */
package unnamed;

/**
 * What a callback is told about the request it answers.
 */
public interface HttpRequestInfo {
    String getUrl();
}
