// Stand-in for the HTTPClient library's https URL handler: as the http one.
package HTTPClient.https;

/**
 * URL stream handler for https URLs.
 */
public class Handler extends HTTPClient.http.Handler
{
}
