/*
 * Pairs an error string with a response object; the empty constructor sets both to empty strings
 * rather than null.
 */
package com.telnovia.messages;

public class ServiceResponce
{
    public String Error;
    public Object Responce;

    public ServiceResponce()
    {
        Error = "";
        Responce = "" ;
    }

    public ServiceResponce(  String _error, Object _responce )
    {
        Error = _error ;
        Responce = _responce;
    }

}
