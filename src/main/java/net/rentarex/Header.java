package net.rentarex;

/**
 * A request header, as Request's header methods name it. Nothing in the tree calls a member on it.
 */
public interface Header {
}
