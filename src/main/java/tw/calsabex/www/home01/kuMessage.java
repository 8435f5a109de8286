package tw.calsabex.www.home01;

/** 訊息通知開啟的畫面，與 kuList 相同顯示 Index.WEBStr 的網頁 */
public class kuMessage extends kuList {
}
