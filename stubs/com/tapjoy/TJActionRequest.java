// Stand-in for the Tapjoy offer-wall action request, which is not served here (never created).
package com.tapjoy;

public class TJActionRequest {
}
