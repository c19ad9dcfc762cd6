// Stand-in for the PT30 ELD SDK (com.pt.sdk), which no registry serves: the handler of SPN events; the app only holds a field of this type.
package com.pt.sdk.request;

public class SPNEventHandler {
}
