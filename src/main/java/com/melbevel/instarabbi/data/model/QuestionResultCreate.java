package com.melbevel.instarabbi.data.model;

// A class to return results from `createFromJSON`
public class QuestionResultCreate {
    public Question question;
    public boolean isNew;
}
