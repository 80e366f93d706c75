package org.braledex.openam.authentication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

import org.braledex.openam.auth.node.api.Node;

/**
 * The node types, by name, that authentication trees can use.
 */
@Singleton
public class NodeRegistry {

    private final Map<String, Class<? extends Node>> nodeTypes = new ConcurrentHashMap<>();

    /**
     * Makes a node type usable under a name.
     *
     * @param nodeClass a {@link Node} class
     * @param name the node type's name
     */
    public void registerNode(Class<?> nodeClass, String name) {
        nodeTypes.put(name, nodeClass.asSubclass(Node.class));
    }

    public void unregisterNode(String name) {
        nodeTypes.remove(name);
    }

    /**
     * The node type registered under a name, or null.
     */
    public Class<? extends Node> getNodeType(String name) {
        return nodeTypes.get(name);
    }
}
