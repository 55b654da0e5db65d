// Stand-in for the crash-report kit that the Application registers (the SDK is not served).
package com.a.a;

public class a_2 {
}
