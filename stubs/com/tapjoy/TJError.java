// Stand-in for the Tapjoy offer-wall error, which is not served here (never created).
package com.tapjoy;

public class TJError {
}
