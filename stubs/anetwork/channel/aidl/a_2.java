// Stand-in for the ANet send-handle type that net.rentarex.RequestSender names as
// anetwork.channel.aidl.a_2 (its name was shortened in the source). No library is served;
// net.rentarex only names the type.
package anetwork.channel.aidl;

public interface a_2 {
}
