/*
 * LeafConfig.toString drops the router section for GLOBAL and keeps it for SMART.
 */
package common;

/**
 * How the core routes traffic: GLOBAL sends everything through the node, SMART follows the
 * config's router rules.
 */
public enum ProxyMode {
    GLOBAL,
    SMART
}
