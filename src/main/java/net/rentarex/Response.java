package net.rentarex;

/**
 * The result of RequestSender.sendSync/sendAsync. Nothing in the tree calls a member on it.
 */
public interface Response {
}
