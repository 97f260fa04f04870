package org.valneno.tang300;

import android.os.Bundle;
import android.widget.TextView;

import java.util.List;

import org.valneno.business.Commons;
import org.valneno.business.ExamUtils;
import org.valneno.vo.DifficultyExam;

/**
 * Dictation: the difficult sentences exam's screen and round, with sentences that miss two
 * characters, chosen among four pairs.
 */
public class ExamSentenceActivity extends ExamDifficultyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.tv_tip0)).setText(R.string.exam1);
        examUtils = new ExamUtils(Commons.language) {
            @Override
            public List<DifficultyExam> getDifficultyExams(int count) {
                return getSentenceExams(count);
            }
        };
    }
}
