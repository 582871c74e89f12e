/*
 * Holds a user's profile fields, either left empty by the default constructor or read from a JSON
 * object together with a user agent. The password and hint-answer fields come in two kinds: the
 * server's values and new values that start empty.
 */
package core.primadesk.com.user;

import org.json.JSONObject;

public class UserInfo {
	private int mId;
	private String firstName;
	private String lastName;
	private String email;
	private String hintQuestion;
	private String passwordNotChange;
	private String hintQuestionAnswerNotChange;
	private String hintQuestionAnswer;
	private String password;
	private String userAgent;

	/**
	 * Every string starts empty and the id starts at -1, the same default the JSON constructor
	 * uses when "id" is missing.
	 */
	public UserInfo() {
		mId = -1;
		firstName = "";
		lastName = "";
		email = "";
		hintQuestion = "";
		passwordNotChange = "";
		hintQuestionAnswerNotChange = "";
		hintQuestionAnswer = "";
		password = "";
		userAgent = "";
	}
	public String getHintQuestionAnswer() {
		return hintQuestionAnswer;
	}
	public void setHintQuestionAnswer(String hintQuestionAnswer) {
		this.hintQuestionAnswer = hintQuestionAnswer;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	/**
	 * Missing string keys become empty strings through optString. The server's password and hint
	 * answer go into the NotChange fields, while password and hintQuestionAnswer start empty and
	 * are filled only through their setters.
	 */
	public UserInfo (JSONObject jsonObj, String userAgent) {
		hintQuestionAnswer = "";
		password = "";
		mId = jsonObj.optInt("id", -1);
		firstName = jsonObj.optString("firstName");
		lastName = jsonObj.optString("lastName");
		email = jsonObj.optString("email");
		
		hintQuestion = jsonObj.optString("primaryHintQuestion");
		hintQuestionAnswerNotChange = jsonObj.optString("primaryHintQuestionAnswer");
		passwordNotChange = jsonObj.optString("password");
		this.userAgent = userAgent;
	}
	
	public int getId() {
		return mId;
	}
	public void setId(int id) {
		this.mId = id;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getEmail() {
		return email;
	}
	public void setHintQuestion(String hintQuestion) {
		this.hintQuestion = hintQuestion;
	}
	public String getHintQuestion() {
		return hintQuestion;
	}
	public void setPasswordNotChange(String password) {
		this.passwordNotChange = password;
	}
	public String getPasswordNotChange() {
		return passwordNotChange;
	}
	public void setHintQuestionAnswerNotChange(String hintQuestionAnswerNotChange) {
		this.hintQuestionAnswerNotChange = hintQuestionAnswerNotChange;
	}
	public String getHintQuestionAnswerNotChange() {
		return hintQuestionAnswerNotChange;
	}
	public String getUserAgent() { return userAgent; }
}
