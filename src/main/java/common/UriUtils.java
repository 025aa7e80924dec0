/*
 * Holds one generic helper that swaps a null value for a fallback, e.g. orDefault(null, "x") gives
 * "x".
 */
package common;

/**
 * Uri文字列のユーティリティ
 */
public final class UriUtils {
    /**
     * valueがnullならdefaultValue
     */
    public static <T> T orDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
