/*
 * Three constants, UNKNOWN, FREE and PRO, in declaration order.
 */
package hu.beldatia.common.enums;

public enum License {
    UNKNOWN,FREE,PRO
}
