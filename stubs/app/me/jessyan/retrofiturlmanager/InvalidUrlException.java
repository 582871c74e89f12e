/*
 * Stand-in for me.jessyan:retrofit-url-manager's InvalidUrlException (no registry serves that
 * library): thrown when a URL given to RetrofitUrlManager can't be parsed.
 */
package me.jessyan.retrofiturlmanager;

public class InvalidUrlException extends RuntimeException {

    public InvalidUrlException(String url) {
        super("You've configured an invalid url : " + url);
    }
}
