// Stand-in for the ANet response type that net.rentarex.Callbacks names as anetwork.channel.aidl.ParcelableInputStream
// (a response body stream). No library is served; net.rentarex only names the type.
package anetwork.channel.aidl;

public interface ParcelableInputStream {
}
