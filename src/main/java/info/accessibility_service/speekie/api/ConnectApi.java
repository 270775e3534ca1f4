/*
 * Retrofit interface that posts a form-encoded connect request with id, name and two port fields,
 * relative to the base URL, and emits the parsed ConnectResponse as a Single.
 */
package info.accessibility_service.speekie.api;

import info.accessibility_service.speekie.model.ConnectResponse;

import io.reactivex.Single;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ConnectApi {

  @FormUrlEncoded
  @POST("connect")
  Single<ConnectResponse> connect(@Field("id") String id,
                                  @Field("firstName") String firstName,
                                  @Field("lastName") String lastName,
                                  @Field("port4") String port4,
                                  @Field("port6") String port6);
}
