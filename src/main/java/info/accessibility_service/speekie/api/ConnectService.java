/*
 * Thin facade that owns its own ApiClientProvider for one base URL and forwards connect calls; the
 * request runs when the returned Single is subscribed.
 */
package info.accessibility_service.speekie.api;

import info.accessibility_service.speekie.model.ConnectResponse;

import io.reactivex.Single;

public class ConnectService {
  private final ApiClientProvider apiClient;

  public ConnectService(String baseURL) {
    apiClient = new ApiClientProvider(baseURL);
  }

  public Single<ConnectResponse> connect(String id, String firstName, String lastName, String port4, String port6) {
    return apiClient.getApi().connect(id, firstName, lastName, port4, port6);
  }
}
