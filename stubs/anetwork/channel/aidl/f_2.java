// Stand-in for the ANet response type that net.rentarex.Callbacks names as anetwork.channel.aidl.f_2
// (its name was shortened in the source). No library is served; net.rentarex only names the type.
package anetwork.channel.aidl;

public interface f_2 {
}
