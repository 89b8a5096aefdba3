/*
 * Response holder whose token defaults to empty and whose list starts null.
 */
package com.telnovia.messages;

import java.util.List;

public class AppDbQueryResponse
{
    public String token = "";
    public List<Object> resp = null;

}
