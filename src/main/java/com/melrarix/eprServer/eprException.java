package com.melrarix.eprServer;

public class eprException extends Exception
{
  public eprException(String message) {
    super(message);
  }
}
