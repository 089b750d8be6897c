/*
 * Declares an empty interface; CommunicationMessage holds one as response.
 */
package com.iqiyi.user.net;

public interface ApiService {

}
