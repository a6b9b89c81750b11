package net.rentarex;

/**
 * A request parameter, as Request.getParams/setParams name it. Nothing in the tree calls a member on it.
 */
public interface Param {
}
