/*
 * Declares an empty class; CommunicationMessage holds one in its error field.
 */
package com.iqiyi.user.net;

public class ApiResult  {

}
