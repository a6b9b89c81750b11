// Stand-in for the ANet send-handle type that net.rentarex.RequestSender names as
// anetwork.channel.aidl.Connection. No library is served;
// net.rentarex only names the type.
package anetwork.channel.aidl;

public interface Connection {
}
