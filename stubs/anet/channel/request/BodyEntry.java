// Stand-in for Alibaba ANet's anet.channel.request.BodyEntry (a request body), for which no library
// is served. net.rentarex only names the type.
package anet.channel.request;

public interface BodyEntry {
}
