package status;

/**
 * The answer of the billing service when it connected.
 */
public class ConnectionResult {
    /**
     * A billing client response code as given, such as BillingResponseCode.OK.
     */
    public final int responseCode;

    public ConnectionResult(int responseCode) {
        this.responseCode = responseCode;
    }
}
