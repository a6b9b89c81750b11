package net.rentarex;

/**
 * A request body, as Request.setBody/getCacheEntry name it. Nothing in the tree calls a member on it.
 */
public interface RequestBody {
}
