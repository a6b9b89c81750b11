// Stand-in for the ANet status-header type that net.rentarex.ResponseTypes names as
// status.StatusDetail. No library is served; net.rentarex only names the type.
package status;

public interface StatusDetail {
}
