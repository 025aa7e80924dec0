/*
 * Carries only the HTTP status code of a server reply, fixed at construction.
 */
package http;

/**
 * サーバーの応答（ステータス）
 */
public final class HttpResponse {
    public final int status;

    public HttpResponse(int status) {
        this.status = status;
    }
}
