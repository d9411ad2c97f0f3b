package com.branovia.os;

import java.util.Collection;

/**
 * A node that exposes its child nodes.
 *
 * @param <T> the type of the child nodes
 */
public interface TreeLike<T>
{
    /**
     * T is unbounded, so children need not themselves be TreeLike.
     */
    public Collection<T> getChildren();

}
