package net.rentarex;

/**
 * The common base of the request callbacks in Callbacks; RequestSender.sendAsync takes one. Nothing in the tree calls a member on it.
 */
public interface RequestListener {
}
